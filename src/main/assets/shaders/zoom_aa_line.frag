precision mediump float;
// u_visibility_threshold: x = width of the soft edge, y = share of the quad the line core takes
uniform vec4 u_color;
uniform vec2 u_visibility_threshold;
varying float v_across;

void main() {
    float d = abs(v_across);
    float edge = max(u_visibility_threshold.x, 0.0001);
    float alpha = clamp((1.0 - d) / edge, 0.0, 1.0);
    if (d <= u_visibility_threshold.y) alpha = 1.0;
    gl_FragColor = vec4(u_color.rgb, u_color.a * alpha);
}
