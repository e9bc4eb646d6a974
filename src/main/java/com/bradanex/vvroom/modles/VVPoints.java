package com.bradanex.vvroom.modles;

import java.util.ArrayList;

/**
 * The points of one pen stroke, in drawing order (a JSON array of {x, y}).
 */
public class VVPoints extends ArrayList<VVPoint> {
}
