/*
 * Static entry points that pass one request, or a list of them, to the internal Extractor and
 * return its JpnContainer unchanged, letting any exception propagate.
 */
package com.allafen.ktmykaddroid;

import java.util.List;

public class Extractor
{
    public static JpnContainer extractJpnData(List<RequestContainer> requests) throws Exception
    {
        return com.allafen.ktmykaddroid.internal.Extractor.extractJpnData(requests);
    }
    
    public static JpnContainer extractJpnData(RequestContainer request) throws Exception
    {
        return com.allafen.ktmykaddroid.internal.Extractor.extractJpnData(request);
    }
}
