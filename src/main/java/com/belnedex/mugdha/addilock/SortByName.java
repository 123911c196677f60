/*
 * Orders apps by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
 * "alpha".
 */
package com.belnedex.mugdha.addilock;

import com.belnedex.mugdha.addilock.Model.App;

import java.util.Comparator;

public class SortByName implements Comparator<App> {
    @Override
    public int compare(App a, App b) {
        return a.getName().compareTo(b.getName());
    }
}
