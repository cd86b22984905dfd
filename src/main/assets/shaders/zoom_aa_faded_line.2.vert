// Alternate traces (ZoomSolidLineProgram, WaveStrip/RingVertexBuffer): x, y, 1 on the centre
// line (0 on the rim), sample number.
uniform mat4 u_mvpMatrix;
uniform vec2 u_fadeout;
attribute vec4 a_position;
varying float v_center;
varying float v_fade;

void main() {
    v_center = a_position.z;
    // u_fadeout: x = sample number where fading starts, y = samples over which it fades out
    float age = u_fadeout.x - a_position.w;
    v_fade = 1.0 - clamp(age / max(u_fadeout.y, 1.0), 0.0, 1.0);
    gl_Position = u_mvpMatrix * vec4(a_position.xy, 0.0, 1.0);
}
