package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The gallery picker's image engine. The picker (stubs/android: the system's own picker in
 * Matisse's place) draws its own thumbnails and calls nothing on the engine, so this holds no
 * members.
 */
class GlideEngine implements ImageEngine {
}
