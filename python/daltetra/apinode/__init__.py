"""Kernels of the API node endpoints."""
