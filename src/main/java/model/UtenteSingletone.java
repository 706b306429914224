/*
 * Declares only a static context and a static instance field, with no methods.
 */
package model;

import android.content.Context;

public class UtenteSingletone {
    private static Context context;
    private static UtenteSingletone instance;

}
