/*
 * Eagerly created singleton with a private constructor. Each getProcessorUrl call looks up the
 * string resource anew through the application context, so it depends on
 * NorranexApplication.getContext() returning a context at that moment.
 */
package com.solrafen.norranex.application;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;

/**
 * Used while no app module is loaded: the processor URL is the processorUrl string resource.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {

    private static final DefaultProcessorUrlProvider instance = new DefaultProcessorUrlProvider();

    public static DefaultProcessorUrlProvider getInstance() {
        return instance;
    }

    private DefaultProcessorUrlProvider() {
    }

    @Override
    public String getProcessorUrl() {
        return NorranexApplication.getContext().getString(R.string.processorUrl);
    }
}
