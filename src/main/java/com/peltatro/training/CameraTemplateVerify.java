package com.peltatro.training;

/**
 * Face template verifier held by CameraCallback.
 */
public class CameraTemplateVerify {
}
