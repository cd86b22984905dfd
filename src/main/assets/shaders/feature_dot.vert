// Beat dots (FeatureDotProgram, FeatureDrawer): a_common = x, offset of the kind's colour in the
// atlas colour row; a_y = the lead's value at the beat.
// u_texParam: atlas colour row left, bottom, one pixel wide, one pixel high; u_texParam2: size.
uniform mat4 u_mvpMatrix;
uniform float u_texParam[4];
uniform float u_texParam2;
attribute vec2 a_common;
attribute float a_y;
varying vec2 v_texCoord;
varying float v_x;

void main() {
    v_texCoord = vec2(u_texParam[0] + a_common.y + 0.5 * u_texParam[2],
                      u_texParam[1] + 0.5 * u_texParam[3]);
    v_x = a_common.x;
    gl_PointSize = u_texParam2;
    gl_Position = u_mvpMatrix * vec4(a_common.x, a_y, 0.0, 1.0);
}
