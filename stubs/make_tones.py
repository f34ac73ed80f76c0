#!/usr/bin/env python3
"""Writes the placeholder tracks in stubs/tracks: 0.3 s sine tones, 8 kHz 8-bit mono WAV."""
import math, os, wave

TONES = {"tone_a1": 440, "tone_a2": 494, "tone_a3": 523, "tone_b1": 587, "tone_b2": 659, "tone_b3": 698}
RATE = 8000

folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tracks")
os.makedirs(folder, exist_ok=True)
for name, hz in TONES.items():
    with wave.open(os.path.join(folder, name + ".wav"), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(bytes(128 + int(100 * math.sin(2 * math.pi * hz * i / RATE)) for i in range(int(0.3 * RATE))))
