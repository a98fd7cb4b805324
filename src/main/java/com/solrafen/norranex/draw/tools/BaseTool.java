/*
 * Gives tools a cancelled flag that can only be turned on, so shouldDraw stays false once cancel
 * is called. By default every tool is kept in history.
 */
package com.solrafen.norranex.draw.tools;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;

/**
 * What every tool shares: a cancelled shape is no longer drawn.
 */
public abstract class BaseTool implements DrawTool {

    private boolean cancelled;

    @Override
    public boolean shouldDraw() {
        return !cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean saveInHistory() {
        return true;
    }
}
