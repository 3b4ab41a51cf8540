/*
 * Stand-in for com.actions.ibluz.manager.IAlarmManager, the speaker chip maker's library, which no
 * registry serves. The app only keeps a reference of this type.
 */
package com.actions.ibluz.manager;

public interface IAlarmManager {
}
