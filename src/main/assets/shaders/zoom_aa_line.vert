// Grid lines (ZoomLineProgram, GridBuffer): quads of x, y, depth and a cross-line coordinate
// running from -1 on one edge to +1 on the other.
uniform mat4 u_mvpMatrix;
attribute vec3 a_position;
attribute float a_alpha;
varying float v_across;

void main() {
    v_across = a_alpha;
    gl_Position = u_mvpMatrix * vec4(a_position, 1.0);
}
