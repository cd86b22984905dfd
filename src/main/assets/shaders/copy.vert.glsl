// Copy of an offscreen texture (CopyShader, FullQuad): clip-space corner and texture coordinate.
attribute vec2 position;
attribute vec4 texCoordinate;
varying vec2 v_texCoord;

void main() {
    v_texCoord = texCoordinate.xy;
    gl_Position = vec4(position, 0.0, 1.0);
}
