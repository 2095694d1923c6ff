// Constant lookup tables; most tables are derived from the base tables declared above them.
public final class Layout {
    
    /**
     * Each table here holds one value per layout variant, indexed 0 to 5, and index 0 often
     * differs from the rest.
     */
    static final int[] middleColumnWidth = {0x30, 0x2A, 0x2A, 0x2A, 0x2A, 0x2A};
    
    static final int[] rightColumnWidth = {0x26, 0x1C, 0x1C, 0x1C, 0x1C, 0x1C};
    /**
     * Counted back from x 127: variant 0 gives 127 - 38 = 89, and the others give 127 - 28 + 2 =
     * 101.
     */
    static final int[] dividerRightX = {0x7F - rightColumnWidth[0], 0x7F - rightColumnWidth[1] + 2, 0x7F - rightColumnWidth[2] + 2, 0x7F - rightColumnWidth[3] + 2, 0x7F - rightColumnWidth[4] + 2, 0x7F - rightColumnWidth[5] + 2};

    /**
     * Variants 1 to 4 sit 2 left of dividerRightX (99), and variant 5 sits 14 left (87), the
     * reverse of totalX below.
     */
    static final int[] countX = {dividerRightX[0] - 4, dividerRightX[1] - 2, dividerRightX[2] - 2, dividerRightX[3] - 2, dividerRightX[4] - 2, dividerRightX[5] - 14};
    
    /**
     * Both column widths are taken from 127, plus 1: variant 0 gives 127 - 86 + 1 = 42, and the
     * others give 58.
     */
    static final int[] dividerLeftX = {0x7F - (middleColumnWidth[0] + rightColumnWidth[0]) + 1, 0x7F - (middleColumnWidth[1] + rightColumnWidth[1]) + 1, 0x7F - (middleColumnWidth[2] + rightColumnWidth[2]) + 1, 0x7F - (middleColumnWidth[3] + rightColumnWidth[3]) + 1, 0x7F - (middleColumnWidth[4] + rightColumnWidth[4]) + 1, 0x7F - (middleColumnWidth[5] + rightColumnWidth[5]) + 1};
    static final int[] totalX = {dividerRightX[0] - 4, dividerRightX[1] - 14, dividerRightX[2] - 14, dividerRightX[3] - 14, dividerRightX[4] - 14, dividerRightX[5] - 2};
    /**
     * This is 32 or 30 left of dividerRightX: 57 for variant 0 and 71 for the others.
     */
    static final int[] valueX = {dividerRightX[0] - 32, dividerRightX[1] - 30, dividerRightX[2] - 30, dividerRightX[3] - 30, dividerRightX[4] - 30, dividerRightX[5] - 30};
    
    static final int[] scoreX = {0x7B, 0x7E, 0x7E, 0x7E, 0x7E, 0x7E};
    /**
     * This table and helpTitleY hold five entries, not six, so index 5 is out of bounds here.
     */
    static final int[] recordFont = {1, 1, 0, 0, 0};
    static final int[] helpTitleY = {128, 121, 121, 121, 121};
    
    static final int[] titleWidth = {0x3C, 0x3C, 0x3C, 0x3C, 0x40, 0x3C};
    
    /**
     * Only titleWidth[0] is used here, so titleX is (128 - 60) >> 1 = 34 for every variant.
     */
    static final int titleX = (0x80 - titleWidth[0]) >> 1;

    /**
     * Top plus height ends the table at y 104 for variants 0 to 4 and at y 123 for variant 5.
     */
    static final int[] tableTop = {0xB, 0xB, 0xB, 0xB, 0xB, 0x13};
    static final int[] tableHeight = {0x5D, 0x5D, 0x5D, 0x5D, 0x5D, 0x68};
    /**
     * Each row steps from the one above; variants 0 to 4 start at 14 and step 9, 9, 15, 15, 9, 9,
     * 9 to end at 89, while variant 5 starts at 22 and steps 13, except 14 at row3Y, to end at
     * 114.
     */
    static final int[] row0Y = {tableTop[0] + 3, tableTop[1] + 3, tableTop[2] + 3, tableTop[3] + 3, tableTop[4] + 3, tableTop[5] + 3};
    static final int[] row1Y = {row0Y[0] + 10 - 1, row0Y[1] + 10 - 1, row0Y[2] + 10 - 1, row0Y[3] + 10 - 1, row0Y[4] + 10 - 1, row0Y[5] + 14 - 1};
    static final int[] row2Y = {row1Y[0] + 10 - 1, row1Y[1] + 10 - 1, row1Y[2] + 10 - 1, row1Y[3] + 10 - 1, row1Y[4] + 10 - 1, row1Y[5] + 14 - 1};
    static final int[] row3Y = {row2Y[0] + 20 - 5, row2Y[1] + 20 - 5, row2Y[2] + 20 - 5, row2Y[3] + 20 - 5, row2Y[4] + 20 - 5, row2Y[5] + 14};
    static final int[] row4Y = {row3Y[0] + 20 - 5, row3Y[1] + 20 - 5, row3Y[2] + 20 - 5, row3Y[3] + 20 - 5, row3Y[4] + 20 - 5, row3Y[5] + 14 - 1};
    static final int[] row5Y = {row4Y[0] + 10 - 1, row4Y[1] + 10 - 1, row4Y[2] + 10 - 1, row4Y[3] + 10 - 1, row4Y[4] + 10 - 1, row4Y[5] + 14 - 1};
    static final int[] row6Y = {row5Y[0] + 10 - 1, row5Y[1] + 10 - 1, row5Y[2] + 10 - 1, row5Y[3] + 10 - 1, row5Y[4] + 10 - 1, row5Y[5] + 14 - 1};
    /**
     * For variants 1 to 4 the step starts from row6Y[0], which holds the same 80 as their own
     * row6Y entries.
     */
    static final int[] row7Y = {row6Y[0] + 10 - 1, row6Y[0] + 10 - 1, row6Y[0] + 10 - 1, row6Y[0] + 10 - 1, row6Y[0] + 10 - 1, row6Y[5] + 14 - 1};
}
