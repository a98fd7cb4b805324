/*
 * Form value that also keeps an ordered list of pages, each with a control id and a visibility
 * flag. Clones get their own page copies, and pages can be looked up by id.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SContainerValue extends SFormValue {
    private static final long serialVersionUID = -4783744370197502099L;

    public SContainerValue() {
        // The no-argument form uses "" as the id.
        this("");
    }
    
    public SContainerValue(String id) {
        super(id);
    }
    
    protected final void copyTo(SContainerValue clone) {
        super.copyTo(clone);
        // Clearing first keeps the clone from holding pages twice if it already had any.
        clone.pages.clear();
        for (Page page : pages) {
            clone.pages.add(page.clonePage());
        }
    }

    /**
     * Wrapped so that single add, addAll and clear calls are synchronized; getPages returns this
     * same list, not a copy.
     */
    private final List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());

    public List<Page> getPages() {
        return pages;
    }
    
    public void addPage(Page page) {
        pages.add(page);
    }

    public void addPages(List<Page> pages) {
        this.pages.addAll(pages);
    }

    public void clearPages() {
        pages.clear();
    }

    public Page getPageById(String id){
        // A null id finds nothing; otherwise the first page with that id wins, and pages whose id
        // is null never match.
        if(id==null) return null;
        for (Page page : pages) {
            if(id.equals(page.controlId)){
                return page;
            }
        }
        return null;
    }

    public static class Page implements Serializable{
        private static final long serialVersionUID = -8283677039366886498L;
        
        public Page() {
        }
        
        public Page(String pageId) {
            this.controlId = pageId;
        }
        
        private boolean isVisible = true;

        private String controlId;
        
        public boolean isVisible() {
            return isVisible;
        }
        
        public void setVisible(boolean isVisible) {
            this.isVisible = isVisible;
        }
        
        public String getControlId() {
            return controlId;
        }
        
        public Page clonePage(){
            Page clone = new Page();
            clone.controlId = controlId;
            clone.isVisible = isVisible;
            return clone;
        }
    }
    
}
