/*
 * A panel of nine buttons that edits the drawing state held in the shared OperationUtils instance.
 * The six shape tools go through pickTool, colour and size step through fixed cycles, and clear
 * acts on the pen layer last handed in. Every click and every grant change ends in refresh, which
 * sets each button's enabled state from the grant flag and restyles the buttons from
 * OperationUtils. Until setDrawBoardView is called, clear has nothing to act on.
 */
package com.bradanex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bradanex.vvroom.R;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.github.guanpy.wblib.widget.DrawTextLayout;

/**
 * The tools of the board shown in the pager: pen, eraser, line, arrow, rect, circle, colour, pen
 * size and clear. Picking a tool turns drawing on with it; picking the tool in use again turns
 * drawing off, so the pages can be swiped. The tools act on OperationUtils, shared by every board,
 * and clear acts on the page given by setDrawBoardView.
 */
public class DrawBoardControlView extends FrameLayout implements View.OnClickListener {

    /**
     * Colour cycle: each press moves to the next entry and wraps from WHITE back to RED, and a
     * current colour not in this list restarts at RED.
     */
    private static final int[] COLORS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.BLACK, Color.WHITE};
    /**
     * Pen size cycle 2, 4, 8, 12, then back to 2; the size button's label shows the current value
     * through the board_control_size string.
     */
    private static final int[] PEN_SIZES = {2, 4, 8, 12};

    private Button btnPen;
    private Button btnEraser;
    private Button btnLine;
    private Button btnArrow;
    private Button btnRect;
    private Button btnCircle;
    private Button btnColor;
    private Button btnSize;
    private Button btnClear;

    /**
     * Pen layer of the page shown now; it is null until setDrawBoardView, and clear then does
     * nothing.
     */
    private VVDrawPenView drawPenView;
    /**
     * Starts true, so the tools work until a grant change says otherwise; refresh applies it to
     * every button.
     */
    private boolean contentControlPermissionGrant = true;

    public DrawBoardControlView(@NonNull Context context) {
        super(context);
        init();
    }

    public DrawBoardControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawBoardControlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates into this FrameLayout, so the ids below are found among this view's own
        // children.
        inflate(getContext(), R.layout.view_draw_board_control, this);
        btnPen = findViewById(R.id.board_control_pen);
        btnEraser = findViewById(R.id.board_control_eraser);
        btnLine = findViewById(R.id.board_control_line);
        btnArrow = findViewById(R.id.board_control_arrow);
        btnRect = findViewById(R.id.board_control_rect);
        btnCircle = findViewById(R.id.board_control_circle);
        btnColor = findViewById(R.id.board_control_color);
        btnSize = findViewById(R.id.board_control_size);
        btnClear = findViewById(R.id.board_control_clear);
        for (Button button : allButtons()) {
            button.setOnClickListener(this);
        }
        // The first refresh styles the buttons from whatever OperationUtils already holds, for
        // example a tool picked on another board.
        refresh();
    }

    /**
     * Without the grant the tools are disabled and drawing is turned off.
     */
    public void setContentControlAuthPermissionGrant(boolean contentControlPermissionGrant) {
        this.contentControlPermissionGrant = contentControlPermissionGrant;
        if (!contentControlPermissionGrant) {
            // Only drawing is switched off. Tool, colour and size stay in OperationUtils, so after
            // a later grant no tool is marked until one is picked again.
            OperationUtils.getInstance().WHITE_BOARD_ENABLE = false;
        }
        refresh();
    }

    /**
     * The page the tools act on now (its container, pen layer and text layer); clear acts on its
     * pen layer.
     */
    public void setDrawBoardView(View container, VVDrawPenView drawPenView, DrawTextLayout drawTextLayout) {
        // Called on each page change; only the pen layer is kept, for clear.
        this.drawPenView = drawPenView;
    }

    @Override
    public void onClick(View v) {
        OperationUtils operation = OperationUtils.getInstance();
        int id = v.getId();
        if (id == R.id.board_control_pen) {
            pickTool(OperationUtils.DRAW_PEN);
        } else if (id == R.id.board_control_eraser) {
            pickTool(OperationUtils.DRAW_ERASER);
        } else if (id == R.id.board_control_line) {
            pickTool(OperationUtils.DRAW_LINE);
        } else if (id == R.id.board_control_arrow) {
            pickTool(OperationUtils.DRAW_ARROW);
        } else if (id == R.id.board_control_rect) {
            pickTool(OperationUtils.DRAW_RECT);
        } else if (id == R.id.board_control_circle) {
            pickTool(OperationUtils.DRAW_CIRCLE);
        } else if (id == R.id.board_control_color) {
            // Example: BLUE is index 1, so (1 + 1) % 6 = 2 picks GREEN. A colour not in the list
            // gives indexOf -1, and (-1 + 1) % 6 = 0 picks RED.
            operation.mCurrentColor = COLORS[(indexOf(COLORS, operation.mCurrentColor) + 1) % COLORS.length];
        } else if (id == R.id.board_control_size) {
            // Same cycle for the size: 12 is index 3, and (3 + 1) % 4 = 0 wraps to 2.
            operation.mCurrentPenSize = PEN_SIZES[(indexOf(PEN_SIZES, operation.mCurrentPenSize) + 1) % PEN_SIZES.length];
        } else if (id == R.id.board_control_clear) {
            if (drawPenView != null) {
                drawPenView.clearImage();
            }
        }
        // Runs after every click, clear included, so the bold tool and the labels match the state
        // just changed.
        refresh();
    }

    private void pickTool(int drawType) {
        OperationUtils operation = OperationUtils.getInstance();
        // A second press on the active tool turns drawing off so the pager can swipe. A press on
        // another tool, or on any tool while drawing is off, selects that tool and turns drawing
        // on.
        if (operation.WHITE_BOARD_ENABLE && operation.mCurrentDrawType == drawType) {
            operation.WHITE_BOARD_ENABLE = false;
        } else {
            operation.mCurrentDrawType = drawType;
            operation.WHITE_BOARD_ENABLE = true;
        }
    }

    /**
     * The tool in use is shown in bold, the colour button in the pen colour.
     */
    private void refresh() {
        OperationUtils operation = OperationUtils.getInstance();
        for (Button button : allButtons()) {
            // The grant decides the enabled state of all nine buttons, clear included.
            button.setEnabled(contentControlPermissionGrant);
        }
        markTool(btnPen, OperationUtils.DRAW_PEN);
        markTool(btnEraser, OperationUtils.DRAW_ERASER);
        markTool(btnLine, OperationUtils.DRAW_LINE);
        markTool(btnArrow, OperationUtils.DRAW_ARROW);
        markTool(btnRect, OperationUtils.DRAW_RECT);
        markTool(btnCircle, OperationUtils.DRAW_CIRCLE);
        btnColor.setTextColor(operation.mCurrentColor);
        btnSize.setText(getContext().getString(R.string.board_control_size, operation.mCurrentPenSize));
    }

    private void markTool(Button button, int drawType) {
        OperationUtils operation = OperationUtils.getInstance();
        // A tool counts as in use only while drawing is on, so with drawing off no button is bold
        // even though mCurrentDrawType still holds the last tool.
        boolean inUse = operation.WHITE_BOARD_ENABLE && operation.mCurrentDrawType == drawType;
        button.setSelected(inUse);
        button.setTypeface(null, inUse ? Typeface.BOLD : Typeface.NORMAL);
    }

    private Button[] allButtons() {
        return new Button[]{btnPen, btnEraser, btnLine, btnArrow, btnRect, btnCircle, btnColor, btnSize, btnClear};
    }

    /**
     * Linear search that returns -1 when the value is absent; the callers rely on -1 + 1 being 0
     * to restart their cycle.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
