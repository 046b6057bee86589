/*
 * The single hook an IntentChooserModel consults once an activity has been picked.
 */
package com.garvario.aghanisyria2016;

/**
 * Lets the owner of an IntentChooserModel take over a choice. When onActivityChosen answers true
 * the choice counts as handled: the model returns no intent and records no history.
 */
interface ChooserPolicy
{
    boolean onActivityChosen();
}
