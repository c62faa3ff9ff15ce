/*
 * Subclasses FileProvider unchanged, giving receipt files their own provider class.
 */
package com.obterex.mobile;

import androidx.core.content.FileProvider;

public final class ReceiptCameraProvider extends FileProvider {}
