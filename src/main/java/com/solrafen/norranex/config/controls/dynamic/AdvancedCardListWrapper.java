/*
 * Shows a card list as a full-screen form whose id is the list id plus "_form" and whose title is
 * the card input's header; each config lookup returns the wrapper after making sure the list has
 * cells.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.UniversalFormControl;

/**
 * The full-screen form a card input opens to pick a saved card: it holds the card list alone. The
 * list's cells are built on the first lookup, once the app theme and canvas are known.
 */
public class AdvancedCardListWrapper extends UniversalFormControl implements DynamicControl {

    private transient AdvancedCardList list;

    public AdvancedCardListWrapper() {
    }

    public AdvancedCardListWrapper(CardInput cardInput, AdvancedCardList list) {
        this.list = list;
        setControlType(ControlType.FULL_SCREEN);
        setControlId(list.getControlId() + "_form");
        setTitle(cardInput.getHeader());
        setControl(list);
    }

    @Override
    public Control getControl(Config config) {
        // A null cell list means the cells are not built yet; once cells exist, whether from this
        // call or set elsewhere, later lookups leave them as they are.
        if (list.getCellControls() == null) {
            list.generateCellControls(config);
        }
        return this;
    }
}
