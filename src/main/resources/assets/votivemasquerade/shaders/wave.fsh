#version 150

in vec2 uv;
out vec4 fragColor;

uniform sampler2D u_depth_tex;
uniform mat4 u_inv_proj;
uniform mat4 u_inv_view;
uniform vec3 u_camera_pos;
uniform float u_near;
uniform float u_far;
uniform float u_time;
uniform int u_transitioning;
uniform int u_dissolve_pass;
uniform vec3 u_wave_origin;
uniform float u_wave_radius;
uniform float u_wave_max_radius;
uniform vec3 u_zone_min;
uniform vec3 u_zone_max;
uniform int u_expanding;
uniform int u_reveal_mode;
uniform float u_entity_glow;
uniform float u_fog_radius;
uniform int u_zone_style;

// Output that leaves the frame unchanged for the current pass.
vec4 untouched() {
    return u_dissolve_pass == 1 ? vec4(1.0) : vec4(0.0);
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

// Smooth value noise in 0..1.
float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    float a = hash(i);
    float b = hash(i + vec2(1.0, 0.0));
    float c = hash(i + vec2(0.0, 1.0));
    float d = hash(i + vec2(1.0, 1.0));
    return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);
}

vec3 styleColour(int style) {
    if (style == 1) return vec3(0.8, 0.4, 1.0);
    if (style == 2) return vec3(1.0, 0.8, 0.3);
    if (style == 3) return vec3(0.4, 1.0, 0.5);
    return vec3(0.3, 0.9, 1.0);
}

void main() {
    float depth = texture(u_depth_tex, uv).r;
    if (depth >= 1.0) {
        fragColor = untouched();
        return;
    }

    // Rebuild the world position from depth.
    vec4 ndc = vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec4 view = u_inv_proj * ndc;
    view /= view.w;
    vec3 world = (u_inv_view * vec4(view.xyz, 0.0)).xyz + u_camera_pos;

    bool inZone = all(greaterThanEqual(world, u_zone_min))
               && all(lessThanEqual(world, u_zone_max + 1.0));
    if (!inZone && u_transitioning != 1) {
        fragColor = untouched();
        return;
    }

    float d = distance(world, u_wave_origin);

    // Fade the effect out towards the far plane.
    float z = depth * 2.0 - 1.0;
    float lin = 2.0 * u_near * u_far / (u_far + u_near - z * (u_far - u_near));
    float fade = 1.0 - smoothstep(0.6 * u_far, u_far, lin);

    if (u_dissolve_pass == 1) {
        float dim = 0.0;
        if (u_reveal_mode == 1) {
            // Ragged band edges that drift over time.
            float n = (noise(world.xz * 0.5 + u_time) - 0.5) * 1.5;
            float inner = smoothstep(u_wave_radius, u_wave_radius + 1.5, d + n);
            float outer = 1.0 - smoothstep(u_fog_radius - 1.5, u_fog_radius, d + n);
            dim = inner * outer;
        }
        float result = mix(1.0, 0.35, dim);
        fragColor = vec4(vec3(mix(1.0, result, fade)), 1.0);
        return;
    }

    // Glowing ring at the wave front.
    float ring = 1.0 - smoothstep(0.0, 2.0, abs(d - u_wave_radius));
    float maxR = max(u_wave_max_radius, 0.001);
    ring *= 1.0 - smoothstep(0.85 * maxR, maxR, u_wave_radius);
    if (u_expanding == 0) ring *= 0.5;

    float glow = 0.25 * u_entity_glow;
    vec3 colour = styleColour(u_zone_style);
    fragColor = vec4(colour, clamp(ring + glow, 0.0, 1.0) * fade);
}
