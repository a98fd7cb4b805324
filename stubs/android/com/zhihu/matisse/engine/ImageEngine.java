package com.zhihu.matisse.engine;

/**
 * Stand-in for Matisse's ImageEngine (com.zhihu.matisse.engine), which no registry serves: what
 * loads the picker's thumbnails. The stand-in picker is the system's, which draws its own, so it
 * calls nothing on the engine it is given.
 */
public interface ImageEngine {
}
