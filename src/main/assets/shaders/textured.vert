// Lead labels (TexturedProgram, LabelRenderer): x, y, texture s, t in one attribute.
uniform mat4 u_mvpMatrix;
attribute vec4 a_position;
varying vec2 v_texCoord;

void main() {
    v_texCoord = a_position.zw;
    gl_Position = u_mvpMatrix * vec4(a_position.xy, 0.0, 1.0);
}
