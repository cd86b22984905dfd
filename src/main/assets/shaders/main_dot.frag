precision mediump float;
// u_visibility_threshold (DotGeometry): x = least alpha, y = soft edge share of the radius
uniform vec3 u_color;
uniform vec2 u_visibility_threshold;

void main() {
    float r = length(gl_PointCoord - vec2(0.5)) * 2.0;
    if (r > 1.0) discard;
    float edge = 1.0 - smoothstep(1.0 - max(u_visibility_threshold.y, 0.0001), 1.0, r);
    gl_FragColor = vec4(u_color, max(edge, u_visibility_threshold.x));
}
