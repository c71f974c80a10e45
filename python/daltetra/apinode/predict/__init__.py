"""Kernels serving prediction and function endpoints."""
