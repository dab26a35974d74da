/*
 * Stores a cursor's position read by restoreFrom; position 0 is the reset state that isDefault
 * checks for.
 */
package com.valsalia.sql;

import java.sql.SQLException;

class CursorPositionState extends CursorState {

    int position;

    protected void restoreFrom(CursorBase cursor) throws SQLException {
        position = cursor.getCursorPosition();
    }

    protected void reset() {
        position = 0;
    }

    protected boolean isDefault() {
        return position == 0;
    }

}
