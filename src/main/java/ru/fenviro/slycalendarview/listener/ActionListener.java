/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package ru.fenviro.slycalendarview.listener;

public interface ActionListener {

    void onAction();

}
