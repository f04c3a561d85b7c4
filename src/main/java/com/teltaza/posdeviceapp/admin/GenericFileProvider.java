package com.teltaza.posdeviceapp.admin;

import androidx.core.content.FileProvider;

/**
 * FileProvider dédié pour PosDeviceApp.
 */
public class GenericFileProvider extends FileProvider { }
