/*
 * Stand-in for Firebase JobDispatcher's JobParameters (library not served): the tag and extras of
 * one job run, as LorlaviaJobService reads them.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
