precision mediump float;
// u_solid 1: no soft edge; u_visibility_threshold.y: width of the soft edge in centre units
uniform vec4 u_color;
uniform vec3 u_visibility_threshold;
uniform float u_solid;
varying float v_center;
varying float v_fade;

void main() {
    float edge = smoothstep(0.0, max(u_visibility_threshold.y, 0.0001), v_center);
    float alpha = mix(edge, 1.0, clamp(u_solid, 0.0, 1.0));
    gl_FragColor = vec4(u_color.rgb, u_color.a * alpha * v_fade);
}
