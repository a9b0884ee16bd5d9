precision mediump float;

struct Spot
{
	vec3 position;
	float intensity;
	vec4 color;
};

uniform vec4 u_Ambientlight;
uniform int u_nSpots;
uniform Spot u_Spots[3];
uniform float u_Alpha;
uniform sampler2D u_Texture;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoordinates;

void main()
{
	vec3 normal = normalize(v_Normal);
	vec3 light = u_Ambientlight.rgb;
	for (int i = 0; i < 3; i++)
	{
		if (i < u_nSpots)
		{
			float diffuse = max(dot(normal, normalize(u_Spots[i].position - v_Position)), 0.0);
			light += u_Spots[i].color.rgb * u_Spots[i].intensity * diffuse;
		}
	}
	vec4 texel = texture2D(u_Texture, v_TexCoordinates);
	gl_FragColor = vec4(texel.rgb * light, texel.a * u_Alpha);
}
