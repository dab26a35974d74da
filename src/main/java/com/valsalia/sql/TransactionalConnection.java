package com.valsalia.sql;

import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.global.ByteArrays;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.PhysicalConnection;
import com.valsalia.sql.common.TableName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the per-transaction state of a connection: the open statements, the pending
 * operations, the savepoints, the deferred actions and the registered procedures.
 */
public class TransactionalConnection {

    public boolean autoCommit = true;
    public boolean readOnly = false;
    /**
     * Commit applies pending operations only when this is 2, 4 or 8. When it is 1, commit only
     * releases resources. Any other value skips both steps and just clears the lists.
     */
    public int transactionMode = Connection.TRANSACTION_NONE;
    public int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    public static final int NONE = 0;
    public static final int COMMITTING = 1;
    public static final int ROLLING_BACK = 2;

    /** {@link #NONE}, or {@link #COMMITTING} / {@link #ROLLING_BACK} while a commit or rollback is running. */
    public int txState;

    protected PhysicalConnection connection;

    /**
     * Savepoints record this list's size, so the order of registration decides which statements a
     * rollback to a savepoint closes.
     */
    private ObjectArrayList openStatements = new ObjectArrayList();
    /**
     * Kept in recording order: commit applies forward and rollback undoes backward. Savepoints
     * store indexes into this list.
     */
    protected ObjectArrayList pendingOperations = new ObjectArrayList();
    private ObjectArrayList savepoints = new ObjectArrayList();
    /**
     * Run after every commit, including a failed one, newest first.
     */
    private ObjectArrayList deferredActions = new ObjectArrayList();
    /**
     * Keyed by procedure name; registering the same name again replaces the entry.
     */
    private ObjectHashtable procedures = new ObjectHashtable(50, true);

    public TransactionalConnection(PhysicalConnection con) {
        this.connection = con;
    }

    /**
     * Closes the registered statements if the object is collected without an explicit release.
     */
    protected void finalize() {
        releaseResources();
    }

    /**
     * Closes all registered statements and clears the pending operations,
     * the savepoints and the registered procedures.
     */
    protected void releaseResources() {
        // Each statement gets its rollback cleanup before it is closed. Close errors are ignored
        // so that one failing statement does not keep the rest open.
        if (openStatements.size() > 0)
            for (int i = openStatements.size() - 1; i >= 0; i--) {
                TableCursor s = (TableCursor) (openStatements.get(i));
                s.rollbackCleanup();
                try {
                    s.close();
                } catch (SQLException ignored) {
                }
            }
        openStatements.clear();
        pendingOperations.clear();
        savepoints.clear();
        procedures.clear();
    }

    /**
     * Records a pending operation.
     *
     * @param op
     * @throws SQLException
     */
    public void recordOperation(PendingOperation op) throws SQLException {
        // The order of calls fixes the apply order in commit and the undo order in rollback.
        pendingOperations.add(op);
    }

    /**
     * Register an active Statement object.
     *
     * @param s
     */
    protected void registerStatement(TableCursor s) {
        // Locks the list itself, as findStatement and both removal loops do.
        synchronized (openStatements) {
            openStatements.add(s);
        }
    }

    /**
     * Finds a registered statement matching the transaction mode, the key and the connection info.
     */
    protected TableCursor findStatement(
            TableName key, ConnectionInfo file) {
        synchronized (openStatements) {
            Object[] wanted = new Object[]{new Integer(
                    transactionMode), key, file};
            // Returns null when no registered statement matches.
            int in = openStatements.indexOfElement(wanted);
            return in < 0 ? null : (TableCursor) openStatements.get(in);
        }
    }

    /**
     * Closes and removes all open statements that are no longer referenced, called by commit
     */
    private void removeUnusedStatements() {
        synchronized (openStatements) {
            // Walks backwards so that removeAt(i) does not shift entries that have not been
            // visited yet.
            for (int i = openStatements.size() - 1; i >= 0; i--) {
                TableCursor statement = (TableCursor) openStatements.get(i);
                statement.commitCleanup();
                // Statements still referenced elsewhere stay registered and open after their
                // cleanup.
                if (statement.referenceCount() <= 1) {
                    openStatements.removeAt(i);
                    try {
                        statement.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Closes and removes all open statements from the given index on that are no longer referenced, called by rollback
     */
    private void removeStatementsFrom(int earliestStmtIndex) {
        synchronized (openStatements) {
            // Only statements registered at or after the given index are cleaned up. Earlier ones
            // are left untouched, not even given rollback cleanup.
            for (int i = openStatements.size() - 1; i >= earliestStmtIndex; i--) {
                TableCursor statement = (TableCursor) openStatements.get(i);
                statement.rollbackCleanup();
                if (statement.referenceCount() <= 1) {
                    openStatements.removeAt(i);
                    try {
                        statement.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Commits all operations recorded since the last commit or rollback.
     *
     * @throws SQLException
     */
    protected void commit() throws SQLException {
        // The finally block resets the state and runs deferred actions even when applying fails.
        txState = COMMITTING;
        try {
            switch (transactionMode) {
                case Connection.TRANSACTION_READ_COMMITTED:
                case Connection.TRANSACTION_REPEATABLE_READ:
                case Connection.TRANSACTION_SERIALIZABLE:
                    // apply modifications
                    int oldNumber = 0;
                    byte[] oldKey = null;
                    for (int i = 0; i < pendingOperations.size(); i++) {
                        PendingOperation operation = (PendingOperation) pendingOperations.get(i);
                        // operations of type 73 may move their record when applied;
                        // later operations on the same record follow it
                        if (operation.type == 73) {
                            // The old position is captured before apply, which may move the
                            // record. Example: op on record 5 is applied and moves it to 12; later
                            // ops on record 5 of the same table are renumbered to 12.
                            if (operation instanceof RecordOperation)
                                oldNumber = ((RecordOperation) operation).recordNumber;
                            else if (operation instanceof DynamicOperation)
                                oldKey = ((DynamicOperation) operation).recordKey;
                            else
                                oldNumber = ((RowOperation) operation).rowNumber;
                        }
                        try {
                            operation.apply();
                            if (operation.type == 73) {
                                if (operation instanceof RecordOperation) {
                                    RecordOperation r = (RecordOperation) operation;
                                    ((RecordTable) r.table).updatePosition(oldNumber, r);
                                    // update other operations on the same record
                                    for (int j = i + 1; j < pendingOperations.size(); j++) {
                                        // Every later pending operation must have the same
                                        // concrete class as this one, or the cast throws.
                                        RecordOperation future = (RecordOperation) pendingOperations.get(j);
                                        if (future.recordNumber == oldNumber && future.table == r.table)
                                            future.recordNumber = r.recordNumber;
                                    }
                                } else if (operation instanceof DynamicOperation) {
                                    DynamicOperation r = (DynamicOperation) operation;
                                    ((DynamicTable) r.table).updatePosition(oldKey, r);
                                    // update other operations on the same record
                                    for (int j = i + 1; j < pendingOperations.size(); j++) {
                                        DynamicOperation future = (DynamicOperation) pendingOperations.get(j);
                                        if (ByteArrays.equal(future.recordKey, oldKey) && future.table == r.table)
                                            future.recordKey = r.recordKey;
                                    }
                                } else {
                                    RowOperation r = (RowOperation) operation;
                                    ((RowTable) r.table).updatePosition(oldNumber, r);
                                    // update other operations on the same record
                                    for (int j = i + 1; j < pendingOperations.size(); j++) {
                                        RowOperation future = (RowOperation) pendingOperations.get(j);
                                        if (future.rowNumber == oldNumber && future.table == r.table)
                                            future.rowNumber = r.rowNumber;
                                    }
                                }
                            }
                        } catch (SQLException ex) {
                            // Earlier operations are undone newest first; the failing one is not
                            // undone. Each undo error is put in front of the chain. Example:
                            // applying op 3 fails with E, undo of op 2 fails with U2, undo of op 1
                            // fails with U1: the chain is U1, U2, E. The pending list is not
                            // cleared.
                            SQLException firstException = ex;
                            // applying failed, undo the previous operations
                            for (int j = i - 1; j >= 0; j--) {
                                PendingOperation op = (PendingOperation) pendingOperations.get(
                                        j);
                                try {
                                    op.undo(true);
                                } catch (SQLException ex2) {
                                    ex2.setNextException(firstException);
                                    firstException = ex2;
                                }
                            }
                            ex = SQLState.SQLException("commit failed:" + firstException.getMessage(),
                                    262144);
                            ex.setNextException(firstException);
                            throw ex;

                        }
                    }
                    // fall through
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    // Runs after a successful apply (fall through) or alone in mode 1. Release
                    // errors are ignored so every remaining resource is still released.
                    for (int i = pendingOperations.size() - 1; i >= 0; i--) {
                        PendingOperation op = (PendingOperation) pendingOperations.get(i);
                        if (op.resource != null) // only operations that still hold a resource
                        {
                            try {
                                op.releaseResource();
                            } catch (SQLException ex) {
                            }
                        }
                    }
            }
            // Reached only when every operation was applied.
            removeUnusedStatements();
            pendingOperations.clear();
            savepoints.clear();
        } finally {
            txState = NONE;
            runDeferredActions();
        }
    }

    /**
     * Creates a savepoint, replacing an existing savepoint of the same name.
     *
     * @param name Name of savepoint, can be null
     * @return a Savepoint instance.
     * @throws SQLException
     */
    protected TransactionSavepoint setSavepoint(String name) throws SQLException {
        // A named savepoint replaces an earlier one of the same name; unnamed ones are never
        // replaced. The two sizes let a later rollback undo operations and close statements added
        // after this point.
        if (name != null)
            savepoints.remove(name);
        TransactionSavepoint newSavepoint =
                new TransactionSavepoint(name, pendingOperations.size(),
                        openStatements.size());
        savepoints.add(newSavepoint);
        return newSavepoint;
    }

    /**
     * Removes the named savepoint; fails if no such savepoint exists on this connection
     */
    protected void verifySavepoint(String name) throws SQLException {
        // Removes the savepoint without undoing anything; its operations stay pending.
        if (!savepoints.remove(name))
            throw SQLState.SQLException("savepoint " + name + " not found", 262144);
    }

    /**
     * Roll back all operations since the last commit or rollback.
     *
     * @throws SQLException
     */
    protected void rollback() throws SQLException {
        // With no pending operations, mark is -1 and nothing is undone, but savepoints and
        // statements are still cleaned.
        rollbackTo(0, pendingOperations.size() - 1, 0, 0);
    }

    protected void rollbackToSavepoint(String name) throws SQLException {
        int savepointIndex = savepoints.indexOfElement(name);
        if (savepointIndex < 0)
            throw SQLState.SQLException("savepoint " + name + " not found", 262144);
        TransactionSavepoint savepoint = (TransactionSavepoint) savepoints.get(savepointIndex);
        // The savepoint itself is dropped too. Example: with savepoints [A, B, C], rolling back to
        // B leaves [A].
        rollbackTo(savepoint.operationIndex, pendingOperations.size() - 1,
                savepointIndex, savepoint.statementIndex);
    }

    /**
     * Undoes and drops the operations from mark down to startOp, drops the savepoints from
     * savepointIndex on and closes unused statements from earliestStmtIndex on.
     */
    private void rollbackTo(int startOp, int mark, int savepointIndex, int earliestStmtIndex)
            throws SQLException {
        txState = ROLLING_BACK;
        SQLException firstException = null;
        try {
            // Undo errors are collected instead of stopping, so every operation in range is still
            // undone. The error from the lowest index heads the chain.
            for (int i = mark; i >= startOp; i--) {
                PendingOperation op = (PendingOperation) pendingOperations.get(i);
                try {
                    op.undo(false);
                } catch (SQLException ex) {
                    ex.setNextException(firstException);
                    firstException = ex;
                }
            }
            // The undone operations leave the list, so a later commit does not apply them.
            while (pendingOperations.size() > startOp)
                pendingOperations.removeAt(pendingOperations.size() - 1);
            if (savepointIndex == 0)
                savepoints.clear();
            else
                while (savepoints.size() > savepointIndex)
                    savepoints.removeAt(savepoints.size() - 1);
            // Statements are cleaned even when an undo failed; the error is thrown afterwards.
            removeStatementsFrom(earliestStmtIndex);
            if (firstException != null) {
                SQLException sex = SQLState.SQLException("rollback failed:" + firstException.getMessage(),
                        262144);
                sex.setNextException(firstException);
                throw sex;
            }
        } finally {
            // Unlike commit, rollback runs no deferred actions.
            txState = NONE;
        }
    }

    /**
     * Queues an action to be executed after a commit has completed.
     *
     * @param cursor      the statement the action belongs to
     * @param obj         the action's argument
     * @param recordBytes the action's record bytes
     * @throws SQLException
     */
    public void deferAction(TableCursor cursor, Object obj, byte[] recordBytes)
            throws SQLException {
        DeferredAction action = new DeferredAction(cursor, obj, recordBytes);
        synchronized (deferredActions) {
            deferredActions.add(action);
        }
    }

    private void runDeferredActions() {
        // Newest action first; a failing action is discarded so the rest still run.
        if (deferredActions.size() > 0)
            synchronized (deferredActions) {
                for (int i = deferredActions.size() - 1; i >= 0; i--) {
                    try {
                        DeferredAction action = (DeferredAction) deferredActions.get(i);
                        action.execute();
                    } catch (SQLException ex) {
                        // discard exception
                    }
                }
                deferredActions.clear();
            }
    }

    /**
     * Registers a procedure under its name.
     *
     * @param procedure
     * @throws SQLException
     */
    public void registerProcedure(StoredProcedure procedure)
            throws SQLException {
        procedures.put(procedure.getName(), procedure);
    }

    protected StoredProcedure getProcedure(String name) {
        return (StoredProcedure) procedures.get(name);
    }
}
