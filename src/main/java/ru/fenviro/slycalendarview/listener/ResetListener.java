/*
 * Callback interface with one no-argument, void reset notification method.
 */
package ru.fenviro.slycalendarview.listener;

public interface ResetListener {

    void onReset();

}
