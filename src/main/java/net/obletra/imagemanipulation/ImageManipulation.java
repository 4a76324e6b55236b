/*
 * Application subclass whose onCreate only calls the superclass, adding no setup.
 */
package net.obletra.imagemanipulation;

import android.app.Application;

public class ImageManipulation extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

}
