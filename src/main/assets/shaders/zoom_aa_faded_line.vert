// Traces (ZoomFadedLineProgram, PolylineRenderer): x, y per vertex; a_alpha is -1/+1 on the two
// sides of the stroke and 0 on its centre line.
uniform mat4 u_mvpMatrix;
attribute vec2 a_position;
attribute float a_alpha;
varying float v_across;
varying float v_x;

void main() {
    v_across = a_alpha;
    v_x = a_position.x;
    gl_Position = u_mvpMatrix * vec4(a_position, 0.0, 1.0);
}
