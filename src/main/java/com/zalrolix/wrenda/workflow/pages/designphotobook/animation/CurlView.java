package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

public class CurlView extends android.opengl.GLSurfaceView {
}
