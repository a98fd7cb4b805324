/*
 * Same source as the default provider; the string is looked up on every call rather than stored.
 */
package com.solrafen.norranex.application.live;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ProcessorUrlProvider;

/**
 * A live app posts its commands to the processorUrl string resource.
 */
class LiveProcessorUrlProvider implements ProcessorUrlProvider {

    @Override
    public String getProcessorUrl() {
        return NorranexApplication.getContext().getString(R.string.processorUrl);
    }
}
