#version 150

in vec2 in_vertex;
out vec2 uv;

void main() {
    uv = in_vertex * 0.5 + 0.5;
    gl_Position = vec4(in_vertex, 0.0, 1.0);
}
