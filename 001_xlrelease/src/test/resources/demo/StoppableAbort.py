print("cleaning up")
