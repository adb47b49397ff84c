/*
 * Holds a terminal's key/value feature pairs and reports whether alternative payment methods are
 * offered.
 */
package se.galdavel.epas.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import se.galdavel.epas.utils.export.Pair;

public class TerminalFeatures {

    public TerminalFeatures( List<Pair<String,String> > features)
    {
        // A null list becomes empty, so lookups report false.
        mFeatures = features != null ? features : new ArrayList<>();
    }

    // True when any feature entry has the key "APM"
    public boolean isAlternativePaymentMethodsAvailable() {

        // Atomic holder because the lambda cannot assign a local; the scan does not stop early.
        AtomicBoolean apmAvailable = new AtomicBoolean(false);
        mFeatures.forEach(feat -> {if (feat.getKey().equals( "APM")) apmAvailable.set(true);});

        return apmAvailable.get();
    }

    private List<Pair<String,String> > mFeatures;
}
