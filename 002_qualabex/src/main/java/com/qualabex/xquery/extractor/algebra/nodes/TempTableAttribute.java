/*
 * Names one column of a TempTable by an integer code from 1 to 6, and getName maps each code to a
 * fixed column-name string. TempTable creates these for its variable-name, value, instance and key
 * columns and matches incoming names against the same *_NAME constants. A code and its name must
 * therefore stay paired in both classes. The accept methods dispatch to the visitor overloads for
 * this class.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

// It would be possible to make even more subclasses here
// but then it starts to get out of hand quickly.

public class TempTableAttribute extends Expression {
    /**
     * Owning temp table; it is set through setTempTable so that the non-null assertion applies.
     */
    private TempTable _tempTable = null;
    private int _column = 0;

    public static final int VALUE_COLUMN = 1;
    public static final int INSTANCE_COLUMN = 2;
    public static final int KEY_COLUMN = 3;

    public static final int VARNAME_CONST = 4;

    public static final int INST_CONST = 5;

    public static final int VAR_COLUMN = 6;

    public static final String VALUE_COLUMN_NAME = "TEMPTABLEATTR";
    public static final String INSTANCE_COLUMN_NAME = "TEMPTABLEINST";
    public static final String KEY_COLUMN_NAME = "TEMPTABLEKEY";
    public static final String VARNAME_CONST_NAME = "VAR_VALUE";
    public static final String INST_CONST_NAME = "INST_VALUE";
    public static final String VAR_COLUMN_NAME = "VAR_COLUMN";

    
    public TempTableAttribute(TempTable tempTable, int column)
    {
        setTempTable(tempTable);
        setColumn(column);
    }

    public void setTempTable(TempTable tempTable)
    {
        // Enforced only when Java assertions are enabled.
        assert(isValidTempTable(tempTable));

        _tempTable = tempTable;
    }

    public void setColumn(int column)
    {
        isValidColumn(column);

        _column = column;
    }

    public TempTable getTempTable()
    {
        return _tempTable;
    }

    public int getColumn()
    {
        return _column;
    }

    public String getName() {
        String name = null;

        // Each valid code maps to one name constant; a code outside 1 to 6 falls to default and
        // returns null, so column 0, for example, gives null.
        switch (_column) {
            case VALUE_COLUMN:
                name = VALUE_COLUMN_NAME;
                break;

            case INSTANCE_COLUMN:
                name = INSTANCE_COLUMN_NAME;
                break;
                
            case KEY_COLUMN:
                name = KEY_COLUMN_NAME;
                break;
                
            case VARNAME_CONST:
                name = VARNAME_CONST_NAME;
                break;

            case INST_CONST:
                name = INST_CONST_NAME;
                break;

            case VAR_COLUMN:
                name = VAR_COLUMN_NAME;
                break;
                
            default:
                break;
        }
        
        return name;
    }

    public int getExpressionKind() {
        return 32;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public boolean isValidColumn(int column)
    {
        // Returns true for exactly the six declared codes 1 through 6, and false for anything
        // else, such as 0 or 7.
        switch (column) {
            case VALUE_COLUMN :
            case INSTANCE_COLUMN :
            case KEY_COLUMN:
            case VARNAME_CONST :
            case INST_CONST :
            case VAR_COLUMN:
                return true;

            default:
                return false;
        }
    }

    public boolean isValidTempTable(TempTable tempTable)
    {
        // The only requirement on a temp table is that it is non-null.
        return ( tempTable != null );
    }
}
