"""Kernels of local HuggingFace models."""
