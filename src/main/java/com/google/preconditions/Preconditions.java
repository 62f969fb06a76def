package com.google.preconditions;

import javax.annotation.Nullable;

/**
 * Simple checks for method arguments and state.
 */
public final class Preconditions
{
    /**
    * Enforces that a value is not null
    * 
    * @param pVal
    *       Value to check
    * @return
    *       Value if not null
    * @throws NullPointerException
    *       If the given value is null
    */
    public static <T> T checkNotNull(T pVal)
    {
        // Returns the same reference it was given, so the check can wrap an assignment or an
        // argument.
        if (pVal != null)
        {
            return pVal;
        }
        throw new NullPointerException();
    }
    
    /**
    * Enforces a certain state
    * 
    * @param pCheckState
    *       State to check
    * @param pErrorMessageObj
    *       Message of thrown exception
    * @throws IllegalStateException
    *       If the given state is invalid
    */    
    public static void checkState(boolean pCheckState, @Nullable Object pErrorMessageObj)
    {
        if (!pCheckState)
        {
            // String.valueOf turns a null message into the text "null" rather than throwing a
            // second exception.
            throw new IllegalStateException(String.valueOf(pErrorMessageObj));
        }
    }
}
