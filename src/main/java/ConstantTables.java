// Constant lookup tables; most tables are derived from the base tables declared above them.
public final class ConstantTables {
    
    static final int[] seedValues = {0x30, 0x2A, 0x2A, 0x2A, 0x2A, 0x2A};
    
    static final int[] offsetBase = {0x26, 0x1C, 0x1C, 0x1C, 0x1C, 0x1C};
    /**
     * Entry 0 drops the +2, giving 0x7F - 0x26 = 89, while entries 1 to 5 give 0x7F - 0x1C + 2 =
     * 101.
     */
    static final int[] offsetShifted = {0x7F - offsetBase[0], 0x7F - offsetBase[1] + 2, 0x7F - offsetBase[2] + 2, 0x7F - offsetBase[3] + 2, 0x7F - offsetBase[4] + 2, 0x7F - offsetBase[5] + 2};

    static final int[] offsetAdjusted = {offsetShifted[0] - 4, offsetShifted[1] - 2, offsetShifted[2] - 2, offsetShifted[3] - 2, offsetShifted[4] - 2, offsetShifted[5] - 14};
    
    /**
     * For example, entry 0 is 0x7F - (0x30 + 0x26) + 1 = 42, and entries 1 to 5 are 58.
     */
    static final int[] complementTable = {0x7F - (seedValues[0] + offsetBase[0]) + 1, 0x7F - (seedValues[1] + offsetBase[1]) + 1, 0x7F - (seedValues[2] + offsetBase[2]) + 1, 0x7F - (seedValues[3] + offsetBase[3]) + 1, 0x7F - (seedValues[4] + offsetBase[4]) + 1, 0x7F - (seedValues[5] + offsetBase[5]) + 1};
    static final int[] adjustedTableD = {offsetShifted[0] - 4, offsetShifted[1] - 14, offsetShifted[2] - 14, offsetShifted[3] - 14, offsetShifted[4] - 14, offsetShifted[5] - 2};
    static final int[] adjustedTableF = {offsetShifted[0] - 32, offsetShifted[1] - 30, offsetShifted[2] - 30, offsetShifted[3] - 30, offsetShifted[4] - 30, offsetShifted[5] - 30};
    
    static final int[] limitValues = {0x7B, 0x7E, 0x7E, 0x7E, 0x7E, 0x7E};
    /**
     * This table and rangeValues hold five entries, not six, so index 5 is out of bounds here.
     */
    static final int[] flagValues = {1, 1, 0, 0, 0};
    static final int[] rangeValues = {128, 121, 121, 121, 121};
    
    static final int[] spacingValues = {0x3C, 0x3C, 0x3C, 0x3C, 0x40, 0x3C};
    
    /**
     * (0x80 - 0x3C) >> 1 = 34, taken from entry 0 only.
     */
    static final int halfOffset = (0x80 - spacingValues[0]) >> 1;

    static final int[] stepValues = {0xB, 0xB, 0xB, 0xB, 0xB, 0x13};
    static final int[] bandValues = {0x5D, 0x5D, 0x5D, 0x5D, 0x5D, 0x68};
    static final int[] stepPlusThree = {stepValues[0] + 3, stepValues[1] + 3, stepValues[2] + 3, stepValues[3] + 3, stepValues[4] + 3, stepValues[5] + 3};
    /**
     * Each chain step adds to the previous step; index 0 runs 14, 23, 32, 47, 62, 71, 80, 89 and
     * index 5 runs 22, 35, 48, 62, 75, 88, 101, 114.
     */
    static final int[] stepChainL = {stepPlusThree[0] + 10 - 1, stepPlusThree[1] + 10 - 1, stepPlusThree[2] + 10 - 1, stepPlusThree[3] + 10 - 1, stepPlusThree[4] + 10 - 1, stepPlusThree[5] + 14 - 1};
    static final int[] stepChainM = {stepChainL[0] + 10 - 1, stepChainL[1] + 10 - 1, stepChainL[2] + 10 - 1, stepChainL[3] + 10 - 1, stepChainL[4] + 10 - 1, stepChainL[5] + 14 - 1};
    static final int[] stepChainN = {stepChainM[0] + 20 - 5, stepChainM[1] + 20 - 5, stepChainM[2] + 20 - 5, stepChainM[3] + 20 - 5, stepChainM[4] + 20 - 5, stepChainM[5] + 14};
    static final int[] stepChainO = {stepChainN[0] + 20 - 5, stepChainN[1] + 20 - 5, stepChainN[2] + 20 - 5, stepChainN[3] + 20 - 5, stepChainN[4] + 20 - 5, stepChainN[5] + 14 - 1};
    static final int[] stepChainP = {stepChainO[0] + 10 - 1, stepChainO[1] + 10 - 1, stepChainO[2] + 10 - 1, stepChainO[3] + 10 - 1, stepChainO[4] + 10 - 1, stepChainO[5] + 14 - 1};
    static final int[] stepChainQ = {stepChainP[0] + 10 - 1, stepChainP[1] + 10 - 1, stepChainP[2] + 10 - 1, stepChainP[3] + 10 - 1, stepChainP[4] + 10 - 1, stepChainP[5] + 14 - 1};
    static final int[] stepChainR = {stepChainQ[0] + 10 - 1, stepChainQ[0] + 10 - 1, stepChainQ[0] + 10 - 1, stepChainQ[0] + 10 - 1, stepChainQ[0] + 10 - 1, stepChainQ[5] + 14 - 1};
}
