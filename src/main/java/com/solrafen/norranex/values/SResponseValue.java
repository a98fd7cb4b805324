/*
 * Holds community responses together with the id of the question they answer. clone copies both,
 * sharing the list object with the source.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.network.transferobjects.CommunityResponse;

import java.util.List;

public class SResponseValue extends SValue {
    private static final long serialVersionUID = -2288708016629251848L;

    protected final void copyTo(SResponseValue target) {
        super.copyTo(target);
        target.data = this.data;
        target.questionId = this.questionId;
    }

    /**
     * May be null until setData is called.
     */
    private List<CommunityResponse> data;
    /**
     * Stays 0 until set.
     */
    private int questionId;


    public List<CommunityResponse> getData() {
        return data;
    }

    public void setData(List<CommunityResponse> data) {
        this.data = data;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    @Override
    public SResponseValue clone(String newControlId) {
        SResponseValue clone = new SResponseValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}
