/*
 * Holds a list of community questions for a control. clone assigns the same list object to the
 * copy, so changes made to the list show in both.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.network.transferobjects.CommunityQuestion;

import java.util.List;

public class SQuestionsValue extends SValue {
    private static final long serialVersionUID = -2533786947631127485L;

    protected final void copyTo(SQuestionsValue target) {
        super.copyTo(target);
        target.data = this.data;
    }

    /**
     * May be null; nothing in this class creates it.
     */
    private List<CommunityQuestion> data;


    public List<CommunityQuestion> getData() {
        return data;
    }

    public void setData(List<CommunityQuestion> data) {
        this.data = data;
    }

    @Override
    public SQuestionsValue clone(String newControlId) {
        SQuestionsValue clone = new SQuestionsValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}
