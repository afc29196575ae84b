count = (count or 0) + 1
print("round %d" % count)
if count < rounds:
    task.schedule("demo/Poll.py", 1)
