#version 150

in vec2 uv;
uniform sampler2D u_depth;
out vec4 fragColor;

void main() {
    fragColor = vec4(texture(u_depth, uv).r, 0.0, 0.0, 1.0);
}
