/*
 * Callback pair that receives the affected Date on selection or deselection.
 */
package ru.fenviro.slycalendarview.listener;

import java.util.Date;

public interface DateSelectionListener {

    void onDateSelected(Date date);

    void onDateDeselected(Date date);

}
