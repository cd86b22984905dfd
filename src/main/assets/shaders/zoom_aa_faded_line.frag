precision mediump float;
// u_fader (ColorSource): [0] window width, [1] where the fade starts behind the write head,
// [3] blank gap ahead of the head, [4] head position; all in x units.
// u_visibility_threshold: x = width of the soft edge, y = line core share.
uniform vec3 u_color;
uniform vec2 u_visibility_threshold;
uniform float u_fader[6];
varying float v_across;
varying float v_x;

void main() {
    float behind = u_fader[4] - v_x;
    if (behind < 0.0) behind += u_fader[0];
    float visibleEnd = u_fader[0] - u_fader[3];
    float fade = clamp((visibleEnd - behind) / max(visibleEnd - u_fader[1], 0.0001), 0.0, 1.0);
    float d = abs(v_across);
    float alpha = clamp((1.0 - d) / max(u_visibility_threshold.x, 0.0001), 0.0, 1.0);
    if (d <= u_visibility_threshold.y) alpha = 1.0;
    gl_FragColor = vec4(u_color, alpha * fade);
}
