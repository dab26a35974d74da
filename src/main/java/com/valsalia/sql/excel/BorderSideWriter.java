package com.valsalia.sql.excel;

/**
 * This interface should be implemented by classes that receive
 * border styles for the four sides of a cell.
 *
 */
interface BorderSideWriter {
    /**
     * Setter of the border style of the left border.
     *
     * @see BorderStyles
     */
    void setLeftStyle(int left);

    /**
     * Setter of the border style of the right border.
     *
     * @see BorderStyles
     */
    void setRightStyle(int right);

    /**
     * Setter of the border style of the top border.
     *
     * @see BorderStyles
     */
    void setTopStyle(int top);

    /**
     * Setter of the border style of the bottom border.
     *
     * @see BorderStyles
     */
    void setBottomStyle(int bottom);
}
