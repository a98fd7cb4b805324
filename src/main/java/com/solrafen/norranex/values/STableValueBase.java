/*
 * Base for table values whose rows are SFormValue items. Subclasses own the row storage, and
 * emptiness and size come from getRows instead of SValue's empty flag.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;
import java.util.List;

public abstract class STableValueBase extends SValue implements Serializable {

    private static final long serialVersionUID = -9116876219800587416L;

    @Override
    public boolean isEmpty() {
        // A null row list and an empty one both count as empty.
        return getRows() == null || getRows().isEmpty();
    }

    public int size(){
        return getRows().size();
    }

    public STableValueBase(String controlId) {
        super(controlId);
    }

    public abstract void clear();

    public abstract List<SFormValue> getRows();

    public abstract void add(SFormValue newRow);

    public abstract void set(int position, SFormValue newRow);

    public abstract void remove(int position);

}
