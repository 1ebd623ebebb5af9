/*
 * Uses a content provider only for its onCreate, which Android runs at process start before the
 * Application's onCreate, to install a process-wide uncaught exception handler. The data methods
 * serve nothing and return null or 0. The installed handler passes each crash to MainApplication
 * and falls back to the previously installed handler only if that call itself throws.
 */
package com.gartavex.gartavex.firebase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gartavex.gartavex.MainApplication;

public class ExceptionProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        // Wraps the existing default handler so that it can still be reached as a fallback.
        Thread.setDefaultUncaughtExceptionHandler( new ExceptionHandler( Thread.getDefaultUncaughtExceptionHandler() ) );
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionHandler(Thread.UncaughtExceptionHandler pDefaultHandler)
        {
            defaultHandler = pDefaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e)
        {
            // The previous handler runs only when processUncaughtException throws an Exception.
            // After a normal return, it is not invoked here.
            try
            {
                MainApplication.getApplication().processUncaughtException( thread, e );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
                defaultHandler.uncaughtException(thread, e);
            }
        }
    }

}
