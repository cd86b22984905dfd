precision mediump float;
uniform sampler2D s_texture;
uniform float u_fader[6];
varying vec2 v_cell;
varying vec2 v_cellSize;
varying float v_x;

void main() {
    vec2 uv = v_cell + gl_PointCoord * v_cellSize;
    float behind = u_fader[4] - v_x;
    if (behind < 0.0) behind += u_fader[0];
    float visibleEnd = u_fader[0] - u_fader[3];
    float fade = clamp((visibleEnd - behind) / max(visibleEnd - u_fader[1], 0.0001), 0.0, 1.0);
    vec4 color = texture2D(s_texture, uv);
    gl_FragColor = vec4(color.rgb, color.a * fade);
}
