greeting = "Hello, " + name
print(greeting)
task.setStatusLine("greeted " + name)
