// Stand-in for the whiteboard library's OperationUtils (not the real library): the current drawing tool, pen and the boards' drawn points.
package com.github.guanpy.wblib.utils;

import android.graphics.Color;

import com.github.guanpy.wblib.bean.DrawPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationUtils {
    public static final int DRAW_PEN = 1;
    public static final int DRAW_LINE = 4;
    public static final int DRAW_ARROW = 5;
    public static final int DRAW_RECT = 6;
    public static final int DRAW_CIRCLE = 7;
    public static final int DRAW_ERASER = 10;

    private static OperationUtils instance;

    /**
     * Touches draw on the boards only while this is on.
     */
    public boolean WHITE_BOARD_ENABLE;
    public int mCurrentDrawType;
    public int mCurrentPenSize;
    public int mCurrentColor;

    private final Map<String, List<DrawPoint>> savePoints = new HashMap<>();

    private OperationUtils() {
        init();
    }

    public static synchronized OperationUtils getInstance() {
        if (instance == null) {
            instance = new OperationUtils();
        }
        return instance;
    }

    /**
     * Back to the pen in its default size and colour, drawing off, no saved points.
     */
    public void init() {
        WHITE_BOARD_ENABLE = false;
        mCurrentDrawType = DRAW_PEN;
        mCurrentPenSize = 4;
        mCurrentColor = Color.RED;
        savePoints.clear();
    }

    /**
     * The points drawn on one board, in drawing order; made empty on first use.
     */
    public List<DrawPoint> getSavePoints(String boardId) {
        List<DrawPoint> points = savePoints.get(boardId);
        if (points == null) {
            points = new ArrayList<>();
            savePoints.put(boardId, points);
        }
        return points;
    }
}
