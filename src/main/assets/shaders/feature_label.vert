// Beat letters (FeatureLabelProgram, FeatureDrawer): a_common = x, offset of the letter's cell
// in the atlas, x and y offset of the letter from the beat; a_y = the lead's value at the beat.
// u_texParam: first letter cell left, top, width, height in the atlas;
// u_texParam2: [0] half the sprite size, [1] zoom divided by the sprite growth.
uniform mat4 u_mvpMatrix;
uniform float u_texParam[4];
uniform float u_texParam2[2];
attribute vec4 a_common;
attribute float a_y;
varying vec2 v_cell;
varying vec2 v_cellSize;
varying float v_x;

void main() {
    v_cell = vec2(u_texParam[0], u_texParam[1] + a_common.y);
    v_cellSize = vec2(u_texParam[2], u_texParam[3]);
    v_x = a_common.x;
    float keep = max(u_texParam2[1], 0.0001);
    gl_PointSize = 2.0 * u_texParam2[0];
    gl_Position = u_mvpMatrix * vec4(a_common.x + a_common.z / keep, a_y + a_common.w / keep, 0.0, 1.0);
}
