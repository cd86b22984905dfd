precision mediump float;
// u_visibility_threshold (DotGeometry): x = least alpha, y = soft edge share of the radius
uniform sampler2D s_texture;
uniform float u_fader[6];
uniform vec2 u_visibility_threshold;
varying vec2 v_texCoord;
varying float v_x;

void main() {
    float r = length(gl_PointCoord - vec2(0.5)) * 2.0;
    if (r > 1.0) discard;
    float edge = 1.0 - smoothstep(1.0 - max(u_visibility_threshold.y, 0.0001), 1.0, r);
    float behind = u_fader[4] - v_x;
    if (behind < 0.0) behind += u_fader[0];
    float visibleEnd = u_fader[0] - u_fader[3];
    float fade = clamp((visibleEnd - behind) / max(visibleEnd - u_fader[1], 0.0001), 0.0, 1.0);
    vec4 color = texture2D(s_texture, v_texCoord);
    gl_FragColor = vec4(color.rgb, max(edge, u_visibility_threshold.x) * fade);
}
