precision mediump float;
// As zoom_aa_faded_line.frag, for the mirrored strip pattern. invertFrontFacingFlag is set for
// draws that start mid-pattern, where the strip's winding is reversed; the colour does not
// depend on the winding here, so it is declared for the program to bind and not used further.
uniform vec3 u_color;
uniform vec2 u_visibility_threshold;
uniform float u_fader[6];
uniform int invertFrontFacingFlag;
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
