/*
 * Serializable holder of an element's name, file path, offset, scale and rotation as public
 * fields.
 */
package com.zalrolix.wrenda.mode;

import java.io.Serializable;

public class ElementTransform implements Serializable {
    public String name = "";
    public String filePath;
    public double offsetX;
    public double offsetY;
    public double scaleX;
    public double scaleY;
    public double rotation;
}
