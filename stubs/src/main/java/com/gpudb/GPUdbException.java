// Stand-in for the GPUdb client API's exception.
package com.gpudb;

public class GPUdbException extends Exception
{
    public GPUdbException(String message)
    {
        super(message);
    }
}
