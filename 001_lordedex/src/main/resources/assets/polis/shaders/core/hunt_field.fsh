#version 150

// The hunt field's weave (Sampler0) tinted by the vertex colour and the light; clear texels are dropped.

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec2 texCoord0;
in vec4 lightColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * lightColor * ColorModulator;
    if (color.a < 0.004) {
        discard;
    }
    fragColor = color;
}
