// Stand-in for com.mopub.common.Preconditions of the MoPub SDK, which no registry here serves:
// only the check that GuideAdLoader calls.
package com.mopub.common;

public class Preconditions {

    public static void checkNotNull(Object object, String errorMessage) {
        if (object == null) {
            throw new NullPointerException(errorMessage);
        }
    }
}
